/*
 * Holds per-thread login state for the request being served. Each thread gets one Context, created
 * lazily by the first getter or setter and kept until clearAll removes it. Because containers
 * reuse threads, clearAll has to run when a request ends, or the next request on that thread would
 * see the previous user's cookie and account.
 */
package com.syrizo.cas.context;

import com.syrizo.cas.dto.AccountDto;

/**
 * 访问控制上下文，保存当前请求（线程）的登录信息
 */
public class AccessControlContext {

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private static class Context {
        private String sessionCookie;
        private String loginAccountName;
        private Long loginAccountId;
        private AccountDto loginAccount;
        private String st;
        /**
         * Starts false, so a request must be authenticated unless some step on this thread marks
         * its URL free.
         */
        private boolean urlFreeOfAuthentication;
    }

    /**
     * 初始化上下文，保留同一请求中之前的过滤器已设置的值
     */
    public static void init() {
        current();
    }

    /**
     * Every accessor goes through here, so none of them ever meets a null Context, although its
     * fields start as null or false.
     */
    private static Context current() {
        Context context = CONTEXT.get();
        if (context == null) {
            context = new Context();
            CONTEXT.set(context);
        }
        return context;
    }

    /**
     * Drops the whole Context, whereas the clear methods reset one field and keep the object.
     */
    public static void clearAll() {
        CONTEXT.remove();
    }

    public static String getSessionCookie() {
        return current().sessionCookie;
    }

    public static void setSessionCookie(String sessionCookie) {
        current().sessionCookie = sessionCookie;
    }

    public static void clearSessionCookie() {
        current().sessionCookie = null;
    }

    public static String getLoginAccountName() {
        return current().loginAccountName;
    }

    public static void setLoginAccountName(String loginAccountName) {
        current().loginAccountName = loginAccountName;
    }

    public static void clearLoginAccountName() {
        current().loginAccountName = null;
    }

    public static Long getLoginAccountId() {
        return current().loginAccountId;
    }

    public static void setLoginAccountId(Long loginAccountId) {
        current().loginAccountId = loginAccountId;
    }

    public static AccountDto getLoginAccount() {
        return current().loginAccount;
    }

    public static void setLoginAccount(AccountDto loginAccount) {
        current().loginAccount = loginAccount;
    }

    public static void setST(String st) {
        current().st = st;
    }

    public static void clearST() {
        current().st = null;
    }

    public static void markUrlFreeOfAuthentication() {
        current().urlFreeOfAuthentication = true;
    }

    public static void clearUrlFreeOfAuthentication() {
        current().urlFreeOfAuthentication = false;
    }

    /**
     * Stays true until markUrlFreeOfAuthentication is called on this thread, and it is true again
     * after clearUrlFreeOfAuthentication or clearAll.
     */
    public static boolean mustRequestBeAuthenticated() {
        return !current().urlFreeOfAuthentication;
    }
}
