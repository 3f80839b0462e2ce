/*
 * Plain serializable record of the fields supplied when creating a user account.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class NewUser implements Serializable {
    public String name;
    public String email;
    public String password;
    public String installCode;
    public String timezone;
}
