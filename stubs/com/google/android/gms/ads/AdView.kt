// Stand-in for the Google Mobile Ads banner view, an ad service that is not rebuilt here.
package com.google.android.gms.ads

class AdView
