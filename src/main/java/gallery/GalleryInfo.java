/*
 * Holds a gallery's path, id and name as public final fields. Equality compares all three,
 * hashCode mixes the same three so equal instances agree, and toString renders them in declaration
 * order.
 */
package gallery;

import hashing.HashCombiner;
import java.util.Objects;
import strings.StringBuilderHelper;

public final class GalleryInfo {

    public final String path;
    public final String galleryId;
    public final String galleryName;

    public GalleryInfo(String path, String galleryId, String galleryName) {
        this.path = path;
        this.galleryId = galleryId;
        this.galleryName = galleryName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GalleryInfo)) {
            return false;
        }
        GalleryInfo other = (GalleryInfo) obj;
        // Objects.equals lets two null fields count as equal.
        if (!Objects.equals(this.path, other.path) || !Objects.equals(this.galleryId, other.galleryId) || !Objects.equals(this.galleryName, other.galleryName)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes every field that equals compares, so equal instances yield equal hashes.
        return this.galleryName.hashCode() + HashCombiner.combine(this.path.hashCode() * 31, 31, this.galleryId);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("GalleryInfo(path=");
        sb.append(this.path);
        sb.append(", galleryId=");
        sb.append(this.galleryId);
        sb.append(", galleryName=");
        // Passes the builder, the name and the closing parenthesis to StringBuilderHelper.finish
        // and returns its result.
        return StringBuilderHelper.finish(sb, this.galleryName, ")");
    }
}
