/*
 * Holds a framework client's identity: its ClientConfiguration plus the framework id, password,
 * authentication token and expiry, mapped to JSON by Gson names and also Java-serializable. Client
 * id and secret are not stored here; each call reads them from the configuration, so they follow
 * any setClientConfiguration.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.framework;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FrameworkData implements Serializable {

  public static final long serialVersionUID = -4916230792048957626L;

  /**
   * Stays 0 unless set through setExpiresIn or deserialisation; no constructor assigns it.
   */
  @SerializedName("expiresIn") public long expiresIn;
  @SerializedName("clientConfiguration") public ClientConfiguration clientConfiguration;
  @SerializedName("frameworkId") public String frameworkId;
  @SerializedName("password") public String password;
  @SerializedName("authenticationToken") public String authenticationToken;

  public FrameworkData() {
  }

  /**
   * Leaves id, password and token null until their setters run.
   */
  public FrameworkData(@NonNull final ClientConfiguration clientConfiguration) {
    this.clientConfiguration = clientConfiguration;
  }

  /**
   * Sets every field except expiresIn.
   */
  public FrameworkData(@NonNull final ClientConfiguration clientConfiguration,
      @NonNull final String frameworkId, @NonNull final String password,
      @NonNull final String authenticationToken) {
    this.frameworkId = frameworkId;
    this.password = password;
    this.authenticationToken = authenticationToken;
    this.clientConfiguration = clientConfiguration;
  }

  public String getAuthenticationToken() {
    return authenticationToken;
  }

  public ClientConfiguration getClientConfiguration() {
    return clientConfiguration;
  }

  /**
   * Throws NullPointerException when clientConfiguration is null, as after the no-arg constructor
   * or a JSON payload without that field; getSecret behaves the same way.
   */
  public String getClientId() {
    return clientConfiguration.getClientId();
  }

  public long getExpiresIn() {
    return expiresIn;
  }

  public String getFrameworkId() {
    return frameworkId;
  }

  public String getPassword() {
    return password;
  }

  public String getSecret() {
    return clientConfiguration.getClientSecret();
  }

  public void setAuthenticationToken(@NonNull final String authenticationToken) {
    this.authenticationToken = authenticationToken;
  }

  public void setClientConfiguration(@NonNull ClientConfiguration clientConfiguration) {
    this.clientConfiguration = clientConfiguration;
  }

  public void setExpiresIn(final long expiresIn) {
    this.expiresIn = expiresIn;
  }

  public void setFrameworkId(@NonNull final String frameworkId) {
    this.frameworkId = frameworkId;
  }

  public void setPassword(@NonNull final String password) {
    this.password = password;
  }

}
