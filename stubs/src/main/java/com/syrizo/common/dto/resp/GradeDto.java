/*
 * Stand-in for the maker's com.syrizo.common library (not served by any registry): a staff grade.
 */
package com.syrizo.common.dto.resp;

import lombok.Data;

@Data
public class GradeDto {

    private Long id;

    private String name;
}
