/*
 * Serializable profile of contact details, logo URL, display texts, link and referral texts, with
 * creation and update dates. Most string fields start empty rather than null; frontShortText,
 * backShortText and both dates start null, and referralInviteTitle has a non-empty default.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class Cobrand implements Serializable {
    public String userId = "";
    public String name = "";
    public String email = "";
    public String phone = "";
	public String logoUrl = "";
	public String shortText = "";
	public String longText = "";
    public String frontShortText;
    public String backShortText;
	public String url = "";
    public String id = "";
    public String referralTitle = "";
    public String referralDescription = "";
    public String referralInviteTitle = "Invite a Friend";
    public Date createdAt;
    public Date updatedAt;
}
