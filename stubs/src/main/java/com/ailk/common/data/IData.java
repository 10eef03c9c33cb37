// Stand-in for the maker's data library, written from its callers in this project.
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {

	int getInt(String key);
}
