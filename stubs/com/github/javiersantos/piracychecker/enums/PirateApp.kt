// Stand-in for com.github.javiersantos.piracychecker.enums.PirateApp (the PiracyChecker library,
// which is not served): a pirate app found on the device. The stand-in looks for none, so it
// always reports null in its place.
package com.github.javiersantos.piracychecker.enums

class PirateApp private constructor()
