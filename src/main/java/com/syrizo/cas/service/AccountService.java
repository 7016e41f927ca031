/*
 * Lookups for staff accounts by email prefix name, single id, id collection or a composite request
 * object. Every method declares throws Exception, so callers must handle failures.
 */
package com.syrizo.cas.service;

import com.syrizo.cas.dto.AccountDto;
import com.syrizo.cas.dto.QueryAccountReqDto;

import java.util.Collection;
import java.util.List;

public interface AccountService {
    /*
     * 通过员工邮箱用户名获取其他信息.
     */
    AccountDto getByWorkEmailPrefixName(String name) throws Exception;

    /*
     * 通过员工id获取其他信息
     */
    AccountDto getByAccountId(Long id) throws Exception;

    /*
     * 获取id在集合ids内的账号
     */
    List<AccountDto> getByIds(Collection<Long> ids) throws Exception;

    List<AccountDto> getByComplexQuery(QueryAccountReqDto dto) throws Exception;

}
