/*
 * Kind of store product: a one-time in-app item or a subscription.
 */
package com.beltatia.platform.services.purchases

enum class ProductType {
    IN_APP, SUBSCRIPTION
}
