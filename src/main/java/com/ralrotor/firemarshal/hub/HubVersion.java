/*
 * Mutable record of a hub build's branch, number, configuration, commit, dirty flag and minimum
 * compatible number.
 */
package com.ralrotor.firemarshal.hub;

public class HubVersion {
  public String branch;
  public int number;
  public String configuration;
  public String commit;
  public boolean dirty;
  public int minimumCompatibleNumber;

  public HubVersion() {}

  public HubVersion(String branch, int number, String configuration, String commit, boolean dirty, int minimumCompatibleNumber) {
    this.branch = branch;
    this.number = number;
    this.configuration = configuration;
    this.commit = commit;
    this.dirty = dirty;
    this.minimumCompatibleNumber = minimumCompatibleNumber;
  }

  @Override
  public String toString() {
    // Only branch and number appear, e.g. branch "release" with number 42 gives "release.42".
    return branch + "." + number;
  }
}
