// Stand-in for androidx.activity.result.contract.ActivityResultContracts: the one contract the
// app registers, a single runtime permission request answered with granted or not.
package androidx.activity.result.contract

object ActivityResultContracts {
    class RequestPermission
}
