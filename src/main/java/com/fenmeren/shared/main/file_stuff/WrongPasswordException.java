/*
 * A checked exception with no fields or constructors of its own.
 */
package com.fenmeren.shared.main.file_stuff;

public final class WrongPasswordException extends Exception
{
	private static final long serialVersionUID = -2433317231834648274L;
}
