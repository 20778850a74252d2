/*
 * Checks that every id in the committed R classes of the app and two libraries resolves, in the
 * built resource table, to the app package with the same type and name.
 */
package com.dortarix.store

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun everyIdOfTheCommittedRClassesNamesItsResourceInTheBuiltTable() {
        val resources = RuntimeEnvironment.getApplication().resources
        val committed = listOf(R::class.java, androidx.cardview.R::class.java, com.dortarix.developertools.deviceapi.R::class.java)
        // styleable is skipped because it holds arrays and attribute indexes, not resource ids.
        // For styles, underscores are turned back into dots because R field names cannot contain
        // dots.
        val ids = committed.flatMap { it.declaredClasses.toList() }.filter { it.simpleName != "styleable" }
            .flatMap { type -> type.declaredFields.map { Triple(type.simpleName, it.name, it.getInt(null)) } }
        assertEquals(153, ids.map { it.third }.distinct().size)
        for ((type, name, id) in ids) {
            val expected = if (type == "style") name.replace('_', '.') else name
            assertEquals("com.dortarix.store:$type/$expected", resources.getResourceName(id))
        }
    }
}
