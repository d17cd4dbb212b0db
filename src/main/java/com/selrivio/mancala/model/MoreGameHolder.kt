/*
 * Mutable record with an id that starts at zero and nullable text fields that start as null.
 */
package com.selrivio.mancala.model

class MoreGameHolder {

    var id = 0
    var title: String? = null
    var desc: String? = null
    var titleV2: String? = null
    var descV2: String? = null
    var url: String? = null
    var cta: String? = null
    var packageName: String? = null

}
