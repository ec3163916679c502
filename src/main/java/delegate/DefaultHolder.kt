package delegate

// empty singleton object
object DefaultHolder
