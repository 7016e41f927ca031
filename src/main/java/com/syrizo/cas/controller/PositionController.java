/*
 * Exposes /position/list.json, which returns the result of PositionService.getAll wrapped in an
 * ApiResult as the response body.
 */
package com.syrizo.cas.controller;

import com.syrizo.cas.service.PositionService;
import com.syrizo.common.utils.ApiResult;
import com.syrizo.common.utils.ApiResultUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Position Controller
 *
 */
@Controller
@RequestMapping("/position")
public class PositionController {

    @Autowired
    private PositionService positionService;

    @RequestMapping(value = "list.json")
    @ResponseBody
    public ApiResult list() throws Exception {
        // Exceptions from the service are not caught here; they propagate to Spring's handling.
        return ApiResultUtils.buildApiResult(positionService.getAll());
    }
}
