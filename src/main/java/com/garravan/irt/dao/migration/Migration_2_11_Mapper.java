/*
 * Empty MyBatis mapper interface; it declares no statement methods at all.
 */
package com.garravan.irt.dao.migration;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface Migration_2_11_Mapper {
}
