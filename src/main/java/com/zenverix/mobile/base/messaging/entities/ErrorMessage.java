package com.zenverix.mobile.base.messaging.entities;

/**
 * Message that contains information for a mobile client that an error occurred
 * on the server while processing a request.
 * 
 */
public class ErrorMessage extends Message {
  /**
   * Null until set by the three-argument constructor or setMessage, and toString never includes
   * this text.
   */
  private String _message = null;
  private ErrorCode _code = ErrorCode.Invalid;

  public ErrorMessage() {
    super(MessageType.ErrorMessage);

  }

  /**
   * Chains to the no-argument constructor so the base type is always ErrorMessage before the code
   * is applied.
   */
  public ErrorMessage(ErrorCode code) {
    this();

    setCode(code);
  }

  public ErrorMessage(ErrorCode code, String message) {
    this(code);

    setMessage(message);
  }

  @Override
  public String toString() {
    return super.toString() + " ErrorMessage [_code=" + _code + "]";
  }

  public ErrorCode getCode() {
    return _code;
  }

  public void setCode(ErrorCode code) {
    _code = code;
  }

  public String getMessage() {
    return _message;
  }

  public void setMessage(String message) {
    _message = message;
  }

}
