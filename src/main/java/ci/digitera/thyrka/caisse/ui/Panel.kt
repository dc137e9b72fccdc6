/*
 * Lists the panels as a fixed set of values, with None as its own entry.
 */
package ci.digitera.thyrka.caisse.ui

enum class Panel { None, Sales, Sync, Printer, Close, Settings, Products, NewProduct, Stocks, Customers, Reports, Reservations, Deliveries, Attendance, Returns, Cash, Board, Closings, Management }
