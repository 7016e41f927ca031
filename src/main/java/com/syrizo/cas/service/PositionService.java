/*
 * A single lookup returning the full list of positions.
 */
package com.syrizo.cas.service;

import com.syrizo.cas.dto.PositionDto;

import java.util.List;

public interface PositionService {
    /*
     * 获取所有职位列表
     */
    List<PositionDto> getAll() throws Exception;
}
