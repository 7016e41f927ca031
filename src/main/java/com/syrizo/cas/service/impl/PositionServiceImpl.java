/*
 * Loads every position by posting one page request, wrapped under the key pageDto, and decoding
 * the response's data array.
 */
package com.syrizo.cas.service.impl;

import com.syrizo.cas.dto.PositionDto;
import com.syrizo.cas.service.PositionService;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PositionServiceImpl extends CommonService implements PositionService {
    @Value("${cas.service.postion.queryAll}")
    private String getAllUrl;

    @Override
    public List<PositionDto> getAll() throws Exception {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        // Page 1 with a size of Integer.MAX_VALUE asks for all rows in a single page, so the code
        // never pages through results.
        pageDto.setPageSize(Integer.MAX_VALUE);
        return postJsonReturnList(getAllUrl, Collections.singletonMap("pageDto", pageDto), PositionDto.class);
    }
}
