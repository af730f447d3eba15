/* Stand-in for SDL3's native library: empty, so that loading it in order succeeds. */
