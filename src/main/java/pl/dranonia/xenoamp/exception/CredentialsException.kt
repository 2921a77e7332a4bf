package pl.dranonia.xenoamp.exception

import pl.dranonia.io.XenoFile

/** Exception used when user need to log in
 *
 * @param [path] XenoFile path that requires credentials */
class CredentialsException(val path: XenoFile) : Exception()
