/*
 * Marks an AdditionalContent value as a URL, EMAIL or PHONE entry.
 */
package com.zendavio.inversbookingapp.tools.configuration;

import java.io.Serializable;

public enum AdditionalContentType implements Serializable {
    URL,
    EMAIL,
    PHONE
}
