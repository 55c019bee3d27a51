/*
 * Holds one expandable-list group for the artist adapter: a header ArtistItem and a list of child
 * ArtistItems, both created empty.
 */
package com.pellatia.library;

import java.util.ArrayList;
import java.util.List;

public final class ArtistGroup
{

    ArtistItem header;
    List children;

    public ArtistGroup(AudioArtistAdapter adapter)
    {
        super();
        header = new ArtistItem();
        children = new ArrayList();
    }
}
