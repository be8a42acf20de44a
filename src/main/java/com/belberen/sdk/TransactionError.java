package com.belberen.sdk;

/**
 * Error related to a transaction.
 */
public final class TransactionError
{
	/**
	 * No error.
	 */
	public static final int NO_ERROR = 0;

	/**
	 * Unexpected host response.
	 */
	public static final int UNEXPECTED_HOST_RESPONSE_ERROR = 1;

	/**
	 * Unknown error.
	 */
	public static final int UNKNOWN_ERROR = 2;

	/**
	 * No response from server.
	 */
	public static final int NO_RESPONSE_FROM_SERVER_ERROR = 3;

  /* ---------------------------------------------------------
   * Class members
   * --------------------------------------------------------- */

	private String errorMessage;
	/**
	 * Holds one of the constants above, but the constructor accepts any int and does not check it.
	 */
	private int errorType;

  /* ---------------------------------------------------------
   * Constructor
   * --------------------------------------------------------- */

	public TransactionError(int type,String message)
	{
		errorMessage = message;
		errorType = type;
	}

  /* ---------------------------------------------------------
   * Interface
   * --------------------------------------------------------- */

	/**
	 * Return the error type.
	 * 
	 * @return Error type.
	 */
	public int getErrorType()
	{
		return errorType;
	}

	/**
	 * Return the error message.
	 * 
	 * @return Error message.
	 */
	public String getMessage()
	{
		return errorMessage;
	}

}
