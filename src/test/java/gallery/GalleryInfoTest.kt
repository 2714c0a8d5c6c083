/*
 * Checks GalleryInfo's value equality, hashCode and toString over path, galleryId and galleryName,
 * including null fields.
 */
package gallery

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GalleryInfoTest {
    @Test
    fun equalValuesAreEqualWithTheSameHashAndText() {
        val a = GalleryInfo("/p", "7", "Camera")
        assertEquals(a, GalleryInfo("/p", "7", "Camera"))
        assertNotEquals(a, GalleryInfo("/p", "8", "Camera"))
        // The hash combines fields in order path, id, name, each step multiplying by 31: (path *
        // 31 + id) * 31 + name.
        assertEquals((("/p".hashCode() * 31 + "7".hashCode()) * 31) + "Camera".hashCode(), a.hashCode())
        assertEquals("GalleryInfo(path=/p, galleryId=7, galleryName=Camera)", a.toString())
    }

    @Test
    fun nullFields() {
        val noId = GalleryInfo("/p", null, "Camera")
        assertEquals(noId, GalleryInfo("/p", null, "Camera"))
        assertNotEquals(noId, GalleryInfo("/p", "7", "Camera"))
        // A null galleryId adds 0, so the hash reduces to path * 31 * 31 + name.
        assertEquals("/p".hashCode() * 31 * 31 + "Camera".hashCode(), noId.hashCode())
        // As its comment says, a null path or name is dereferenced by hashCode.
        assertThrows(NullPointerException::class.java) { GalleryInfo(null, "7", "Camera").hashCode() }
        assertThrows(NullPointerException::class.java) { GalleryInfo("/p", "7", null).hashCode() }
    }
}
