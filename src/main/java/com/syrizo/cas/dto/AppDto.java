/*
 * App entry whose code is matched against the configured cas.app.code.
 */
package com.syrizo.cas.dto;

import lombok.Data;

/**
 * 业务系统
 */
@Data
public class AppDto {

    private Long id;

    private String code;

    private String name;
}
