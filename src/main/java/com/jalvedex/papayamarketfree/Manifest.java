/*
 * Exposes one custom permission name as a constant for code to reference.
 */
package com.jalvedex.papayamarketfree;

public final class Manifest {
    public static final class permission {
        public static final String PERMISSION="com.jalvedex.service.PERMISSION";
    }
}
