/*
 * Stand-in for the maker's com.syrizo.common library (not served by any registry): a page request.
 */
package com.syrizo.common.sqlbuilder.dto;

import lombok.Data;

@Data
public class PageDto {

    private Integer pageNum;

    private Integer pageSize;
}
