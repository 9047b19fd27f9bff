/*
 * Server-reported failure that keeps the message and a numeric code, which defaults to -1.
 */
package com.dorrerix.network

class ServerException(val errorMessage:String = "", val errorCode:Int = -1):Exception(errorMessage)
