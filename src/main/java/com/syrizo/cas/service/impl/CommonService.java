/*
 * Base class for the remote lookup services. postJson sends a parameter map as a JSON POST, parses
 * the reply and accepts it only when the code field is 0. The public helpers then take the data
 * field and return it as raw text, a typed list or a single typed object. Empty replies and
 * non-zero codes both end in a RuntimeException that carries the raw response.
 */
package com.syrizo.cas.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.cas.constants.Constants;
import com.syrizo.cas.util.JsonUtil;
import com.syrizo.common.utils.HttpClientUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过http Json访问工具类
 */
public abstract class CommonService {
    private static final Logger log = LoggerFactory.getLogger(CommonService.class);


    public String postReturnRaw(String url, Map<String, Object> params) throws Exception {
        return postJson(url, params).toString();
    }

    /*
     * return node list
     * parse data as list and the subclass should be array too
     */
    public <T> List<T> postJsonReturnList(String url, Map<String, Object> params, Class<T> clazz) throws Exception {
        // The data node is turned back into text and passed to JsonUtil.toList with the element
        // class. For example, a data array of two objects yields two elements.
        JsonNode array = postJson(url, params).get("data");
        return JsonUtil.toList(array.toString(), clazz);
    }

    /*
     * parse data as unique and the subclass should be object to be parse
     */
    public <T> T postJsonReturnUnique(String url, Map<String, Object> params, Class<T> clazz) throws Exception {
        // The data node must be a single JSON object that fits clazz, since it is re-serialized
        // and decoded as one value.
        JsonNode data = postJson(url, params).get("data");
        return JsonUtil.fromJson(data.toString(), clazz);
    }

    /**
     * This method is protected, so a subclass may override what counts as success. By default only
     * code 0 passes, and for example {"code":1} makes postJson throw.
     */
    protected boolean isOk(JsonNode response) {
        return response.get("code").asInt() == 0;
    }

    private JsonNode postJson(String url, Map<String, Object> params) throws Exception {

        // The params map is sent as a JSON body using the system encoding constant.
        String response = HttpClientUtils.doJsonPost(url, params, Constants.SYSTEM_ENCODING);
        if (StringUtils.isNotEmpty(response)) {
            JsonNode responseNode = JsonUtil.toNode(response);
            if (isOk(responseNode)) {
                return responseNode;
            }
        }
        // This line is reached both for an empty response and for a non-zero code. When no
        // response came back, the message ends in the text null.
        throw new RuntimeException("服务器处理失败：错误信息为：" + response);
    }

}
