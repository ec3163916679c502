package com.pelvaro.sdk.mamservices.api;

/**
 * The object containing enrollment progress information.
 */
public class EnrollmentProgress {
  /**
   * Enrollment Status
   */
  public enum Status {
    /** Enrollment has not yet started.          */
    NOT_STARTED,
    /** Enrollment has started.                  */
    STARTED,
    /** Enrollment requires a token.             */
    TOKEN_REQUIRED,
    /** Enrollment succeeded.                    */
    SUCCESS,
    /** Enrollment failed.                       */
    FAILED,
  }

  /** Enrollment status (success, failure...)    */
  public Status status = Status.NOT_STARTED;
  /** How many total steps.                      */
  public int totalSteps;
  /** How many steps were already performed.     */
  public int stepsCompleted;

}
