/*
 * Carries an EndPointDocument that may be null.
 */
package com.pelvaro.client.Receiver.repository.stores.documents

data class EndpointDocumentWrapper(val endPointDocument: EndPointDocument?)
