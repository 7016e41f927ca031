/*
 * Decides whether the user of the current request may use this app. It looks up the app list held
 * for the session cookie in the thread's access context, then checks whether any entry's code
 * equals the configured cas.app.code.
 */
package com.syrizo.cas.ac;

import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.dto.AppDto;
import com.syrizo.cas.session.SessionAttributeHolder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * AppAccess实现类
 *
 */
@Component
public class AppAccessAuthorizationManagerImpl implements AppAccessAuthorizationManager {

    @Autowired
    @Qualifier(value = "sessionAppAccessAttributeHolder")
    private SessionAttributeHolder<List<AppDto>> attributeHolder;

    @Value("${cas.app.code}")
    private String appCode;


    @Override
    public boolean canVisitThisApp() {
        try {
            List<AppDto> appDtos = attributeHolder.get(AccessControlContext.getSessionCookie());
            // The configured code is on the left of equals, so an entry with a null code does not
            // match, and an empty list gives false.
            return appDtos.stream().anyMatch(appDto -> appCode.equals(appDto.getCode()));
        } catch (Exception e) {
            // Any failure is rethrown unchecked with the login account name in the message,
            // including a null list, which fails in stream().
            throw new RuntimeException("获取用户可以访问的业务系统列表发生网络错误，当前登录用户：" + AccessControlContext.getLoginAccountName(), e);
        }
    }
}
