/*
 * Holds the HTTP success status code 200 as a named constant.
 */
package com.pelvaro.client.Receiver.fcm.common

class HttpStatus {
    companion object {
        const val SC_OK = 200
    }
}
