/*
 * Replacement for the update client (outside code): extra query parameters of an update check.
 */
package com.alibaba.android.update4mtl;

import java.util.HashMap;

public class UpdateRequestParams extends HashMap<String, String> {
}
