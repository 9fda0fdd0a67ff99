/*
 * Returns an empty fixed-size package list, so adding to it throws.
 */
package com.caldalia.rcmobile.generated;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
  public List<Package> getPackageList() {
    return Arrays.<Package>asList(
    );
  }
}
