// Stand-in for RootEncoder's VideoCodec (not served by the registries here).
package com.pedro.common

enum class VideoCodec {
    H264, H265
}
