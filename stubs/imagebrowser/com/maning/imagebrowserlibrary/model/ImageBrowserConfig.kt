// Stand-in for MNImageBrowser (com.maning.imagebrowserlibrary, not served by any registry): browser options.
package com.maning.imagebrowserlibrary.model

class ImageBrowserConfig {
    /** Page change animation; the default slide is the only one. */
    enum class TransformType { Transform_Default }

    /**
     * Only portrait exists here, while MNImageBrowser also has landscape and default choices.
     */
    enum class ScreenOrientationType { ScreenOrientation_Portrait }
}
