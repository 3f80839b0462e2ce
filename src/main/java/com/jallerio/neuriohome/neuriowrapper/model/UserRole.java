/*
 * Serializable record holding the name of one user role.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class UserRole implements Serializable {
    public String name;
}
