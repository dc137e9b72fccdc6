package ci.digitera.thyrka.caisse.data

class ApiException(val status: Int, message: String, val code: String? = null) :
    Exception(message)
