// Stand-in for androidx AppCompatActivity, which no registry here serves: a plain Activity.
package androidx.appcompat.app

open class AppCompatActivity : android.app.Activity()
