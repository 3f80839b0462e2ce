package com.jallerio.neuriohome.neuriowrapper.model;

import android.content.Context;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;

import java.io.Serializable;
import java.util.Date;

public class Appliance implements Serializable {
  /**
   * equals() and hashCode() use id without a null check, so id must stay non-null.
   */
  public String id = "";
  public String label = "";
  public String name = "unidentified";
  public String locationId;
  public Date createdAt;
  public Date updatedAt;
  public String tags[] = new String[0];
  public Attributes attributes;
  public static final transient String STRING_ID = "SELF_APPLIANCE";
  public transient boolean showAsQuestion = false;

  public Appliance() {
  }

  public Appliance(String name, String label) {
    this.name = name;
    this.label = label;
  }

  public Appliance(String name, String label, String locationId) {
    this.name = name;
    this.label = label;
    this.locationId = locationId;
  }

  /**
   * A null source leaves every default in place. The tags array is cloned so the copy's tags can
   * change independently. createdAt, updatedAt and attributes are not copied.
   */
  public Appliance(Appliance a) {
    if(a == null) return;

    id = a.id;
    label = a.label;
    name = a.name;
    locationId = a.locationId;
    tags = a.tags != null ? a.tags.clone() : null;
  }

  @Override
  public boolean equals(Object other) {
    // Identifier equality evaluation
    boolean result = false;
    // Equality depends only on id. Name, label and all other fields are ignored.
    if(other instanceof Appliance) {
      result = this.id.equals(((Appliance) other).id);
    }

    return result;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  private String getIcon() {
    return getIconByName(name);
  }

  /**
   * Returns the generic representation of the icon for this appliance
   */
  public int getIcon(Context context) {
    String iconName = getIcon();

    // getIdentifier returns 0 when no drawable has that name, and that falls through to the
    // unidentified icon.
    int iconID = context.getResources().getIdentifier(
        iconName,
        "drawable",
        context.getPackageName());
    iconID = iconID > 0 ? iconID : R.drawable.ic_appliance_unidentified_active;
    return iconID;
  }

  /**
   * Returns the inactive or active representation of the icon for this appliance
   */
  public int getIcon(Context context, boolean active) {
    String iconName = getIcon();
    String suffix = active ? "active" : "inactive";

    // Looks up, for example, "ic_appliance_<configured name>_inactive". An unconfigured appliance
    // uses its raw name and usually ends on the fallback.
    int iconID = context.getResources().getIdentifier(
        iconName + "_" + suffix,
        "drawable",
        context.getPackageName());
    iconID = iconID > 0 ? iconID : R.drawable.ic_appliance_unidentified_active;

    return iconID;
  }

  public int getSmallIcon(Context context) {
    String iconName = getIcon();
    String suffix = "active";

    // This variant always asks for the active small drawable: "<icon>_active_small".
    int iconID = context.getResources().getIdentifier(
        iconName + "_" + suffix + "_small",
        "drawable",
        context.getPackageName());
    iconID = iconID > 0 ? iconID : R.drawable.ic_appliance_unidentified_active_small;

    return iconID;
  }

  public int getSmallIcon(Context context, boolean active) {

    String iconName = getIcon();
    String suffix = active ? "active" : "inactive";

    int iconID = context.getResources().getIdentifier(
        iconName + "_" + suffix + "_small",
        "drawable",
        context.getPackageName());
    iconID = iconID > 0 ? iconID : R.drawable.ic_appliance_unidentified_active_small;


    return iconID;
  }

  /**
   * Returns the resource name of the image to use to represent the given appliance
   * @param applianceName The name of an appliance (eg. dishwasher)
   * @return The resource name of the image with the appliance's icon, or the given name if none is configured
   */
  public static String getIconByName(String applianceName) {
    // If the config lookup throws, the raw appliance name comes back without the "ic_appliance_"
    // prefix.
    String iconName = applianceName;
    try {
      iconName = Configs.instance().applianceConfig.getString(applianceName, "name");
      // The prefix is added only after a successful lookup, so a failed lookup never yields a
      // half-built name.
      iconName = "ic_appliance_" + iconName;
    } catch(Exception e) {
      // Do nothing
    }
    return iconName;
  }

  public static class Attributes implements Serializable {
    public boolean autoDisagg = false;
    public boolean autoTagged = false;
  }
}
