/*
 * Serves /noAuth as a fixed HTML page, an ASCII-art message with a logout link, written as UTF-8
 * bytes straight to the response.
 */
package com.syrizo.cas.controller;

import com.syrizo.cas.util.EnvProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 无权限Controller
 *
 */
@Controller
public class NoAuthController {
    /**
     * Built once when the class loads, so the link uses the cas.app.logout value read at that
     * moment; later changes to that property are not reflected.
     */
    private static final String NO_AUTH =
            "<pre>< 呵呵呵，你没有权限哦～ ><br/>"
            + "--------------------------<br/>"
            + "  \\   ^__^                <br/>"
            + "   \\  (oo)\\_______        <br/>"
            + "      (__)\\       )\\/\\    <br/>"
            + "          ||----w |       <br/>"
            + "          ||     ||       <br/>By PM<br/>"
            + "<br/><br/>"
            + "<a href=\"" + EnvProperties.get("cas.app.logout") + "\">退出</a></pre>";

    @RequestMapping("/noAuth")
    @ResponseBody
    public void noAuth(HttpServletRequest request, HttpServletResponse response) {
        // The charset is declared before writing so the browser decodes the UTF-8 bytes correctly.
        response.setContentType("text/html;charset=utf-8");
        try {
            response.getOutputStream().write(NO_AUTH.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {

        }
    }
}
