// Stand-in for the Kdi dependency-injection library (not Kdi itself). This file: the key a
// component is registered and looked up under.
package tech.callabex.kdi.data_structure

data class Descriptor(val fqcn: String, val tag: String)
