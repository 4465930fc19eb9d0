/*
 * A string-keyed map for dictionary-valued parameters such as file_list and button types.
 */
package com.midavel.android.app_config;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object> {
}
