// Stand-in for com.github.appintro.AppIntroPageTransformerType (the AppIntro library, which is not
// served): the animation used between slides.
package com.github.appintro

enum class AppIntroPageTransformerType {
    Depth
}
