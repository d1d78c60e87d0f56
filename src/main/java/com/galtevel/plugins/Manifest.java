/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.galtevel.plugins;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.galtevel.plugins.permission.C2D_MESSAGE";
    }
}
