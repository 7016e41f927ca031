/*
 * Stand-in for the maker's com.syrizo.common library (not served by any registry): the reply
 * envelope {code, msg, data} that the project's controllers and filters return.
 */
package com.syrizo.common.utils;

import lombok.Data;

@Data
public class ApiResult {

    private Integer code;

    private String msg;

    private Object data;
}
