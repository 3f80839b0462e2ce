/*
 * Serializable referral record: the referred person's details, plus the referral steps reached,
 * each with its rewarded time and a step description.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class Referral implements Serializable {
    public static class ReferralStep implements Serializable {
        public String name = "";
        public boolean visible = false;
        /**
         * -1 marks a step whose number was never set.
         */
        public int step = -1;
        public Location.NameScore reward;
    }

    public static class UserReferralStep implements Serializable {
        public Date rewardedAt;
        public ReferralStep referralStep;
    }

    public String userId;
    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    public Date createdAt;
    public UserReferralStep[] userReferralSteps;
}
