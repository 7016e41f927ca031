/*
 * Fetches the apps an account may use by posting {"accountId": id} to the configured endpoint. The
 * response's data array is decoded into AppDto objects.
 */
package com.syrizo.cas.service.impl;

import com.syrizo.cas.dto.AppDto;
import com.syrizo.cas.service.AppAccessControlService;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AppAccessControlServiceImpl extends CommonService implements AppAccessControlService {

    @Value("${cas.service.appAccessControl.queryListByAccountId}")
    private volatile String getAppAccessListUrl;


    @Override
    public List<AppDto> getAllowedApps(Long accountId) throws Exception {
        // singletonMap accepts a null value, so a null accountId is not rejected here.
        return postJsonReturnList(getAppAccessListUrl,
            Collections.singletonMap("accountId", accountId), AppDto.class);
    }
}
