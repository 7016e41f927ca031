/*
 * Implements account lookups by posting JSON parameter maps through CommonService. Single-account
 * lookups go to the queryOne URL and decode the response's data object. List lookups go to the
 * queryList URL and decode data as an array. An empty response or a non-zero code surfaces as a
 * RuntimeException from the base class.
 */
package com.syrizo.cas.service.impl;

import com.google.common.collect.Maps;
import com.syrizo.cas.dto.AccountDto;
import com.syrizo.cas.dto.QueryAccountReqDto;
import com.syrizo.cas.service.AccountService;
import com.syrizo.cas.util.JsonUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class AccountServiceImpl extends CommonService implements AccountService {
    private static final Logger log = LoggerFactory.getLogger(AccountServiceImpl.class);
    /**
     * Both endpoint URLs are injected from the cas.service.staff properties when the bean is
     * created.
     */
    @Value("${cas.service.staff.queryList}")
    private volatile String getStaffListUrl;
    @Value("${cas.service.staff.queryOne}")
    private volatile String getStaffUrl;

    @Override
    public AccountDto getByWorkEmailPrefixName(String name) throws Exception {
        // Each single lookup sends a one-key body, for example {"emailPrefixName": name} or {"id":
        // id}, to the same URL, so only the key tells the two requests apart.
        Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(2);
        paramsMap.put("emailPrefixName", name);
        return postJsonReturnUnique(getStaffUrl, paramsMap, AccountDto.class);
    }

    @Override
    public AccountDto getByAccountId(Long id) throws Exception {
        Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(2);
        paramsMap.put("id", id);

        return postJsonReturnUnique(getStaffUrl, paramsMap, AccountDto.class);
    }

    @Override
    public List<AccountDto> getByIds(Collection<Long> ids) throws Exception {
        Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(2);
        paramsMap.put("ids", ids);
        // The fixed flag containPosterityNodeIds=1 is sent with every id-collection query.
        paramsMap.put("containPosterityNodeIds", 1);
        return postJsonReturnList(getStaffListUrl, paramsMap, AccountDto.class);
    }

    @Override
    public List<AccountDto> getByComplexQuery(QueryAccountReqDto reqDto) throws Exception {
        // JsonUtil turns the request DTO into a map, so its fields become the JSON body sent to
        // the list URL.
        return postJsonReturnList(getStaffListUrl, JsonUtil.toMap(reqDto), AccountDto.class);
    }

}
