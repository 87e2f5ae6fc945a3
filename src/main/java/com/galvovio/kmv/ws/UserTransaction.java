package com.galvovio.kmv.ws;

/**
 * Answer of User.create and User.update. The errors are never null: a failed call carries the
 * network error text.
 */
public class UserTransaction extends WsTransaction {
}
