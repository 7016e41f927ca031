package com.syrizo.cas.service;

import com.syrizo.cas.dto.AppDto;

import java.util.List;

/**
 * app访问权限控制服务
 */
public interface AppAccessControlService {

    /**
     * 获取允许访问的业务app列表
     *
     * @param accountId 员工id
     */
    List<AppDto> getAllowedApps(Long accountId) throws Exception;
}
