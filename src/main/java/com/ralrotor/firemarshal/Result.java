/*
 * Holds the outcome of an operation: success, a Throwable, or a Thrift Error value. The private
 * constructor is reached only through the three static factories, so at most one of the two fields
 * is set.
 */
package com.ralrotor.firemarshal;

import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.thrift.generated.common.Error;

import java.io.Serializable;

public class Result implements Serializable {
  public final Throwable throwable;
  public final Error thriftError;

  private Result(Throwable throwable, Error thriftError) {
    this.throwable = throwable;
    this.thriftError = thriftError;
  }

  public static Result createWithSuccess() {
    return new Result(null, null);
  }
  public static Result createWithThrowable(@NonNull Throwable throwable) {
    return new Result(throwable, null);
  }
  public static Result createWithThriftError(@NonNull Error thriftError) {
    return new Result(null, thriftError);
  }

  /**
   * A thriftError equal to Error.NoError still counts as success. Only a non-null throwable or any
   * other error value makes this false.
   */
  public boolean isSuccessful() {
    boolean isSuccess = true;
    if (thriftError != null && thriftError != Error.NoError) {
      isSuccess = false;
    }
    if (!isSuccess || throwable != null) {
      isSuccess = false;
    }
    return isSuccess;
  }

  @Override
  public String toString() {
    // Example: a result holding only an IOException with message "boom" prints
    // Result{IOException:boom}, and a success prints Result{}.
    StringBuilder builder = new StringBuilder();
    builder.append("Result").append("{");

    if (thriftError != null) {
      builder.append("thriftError").append("=").append(thriftError.name());
    }
    if (throwable != null) {
      if (thriftError != null) {
        builder.append(", ");
      }
      builder.append(throwable.getClass().getSimpleName()).append(':').append(throwable.getMessage());
    }

    builder.append('}');

    return builder.toString();
  }
}
