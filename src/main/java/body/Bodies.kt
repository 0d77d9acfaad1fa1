/*
 * Two JsonBody types with no members of their own, told apart by class so ObjectFactory.get and
 * fromJsonString can build each.
 */
package body

import model.JsonBody

class PaymentRequestBody : JsonBody()

class PaymentResponseBody : JsonBody()
