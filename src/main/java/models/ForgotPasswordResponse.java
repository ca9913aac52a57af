package models;

/**
 * A reply whose value, when there is one, is a plain string.
 */
public class ForgotPasswordResponse extends BasicResponse {
}
