/*
 * Holds the SQL text, as shared protected constants, for reading task attributes, custom step
 * info, notification addresses and mail host settings, and for stamping a task row on error or
 * success.
 */
package com.draberia;

public class CONSTANTS {
protected static final String GETALLATTRIBUTES  = "Select bdi_attrib_562 from bdi_tbl_34 where bdi_attrib_560 = ?";
protected static final String GETCUSTOMSTEPSINFO = "Select a.* from bdi_tbl_1085 a inner join bdi_tbl_1071 b on a.bdi_attrib_1099 = b.bdi_attrib_1099 where a.bdi_attrib_1600=? and b.bdi_attrib_1100=?";
/**
 * Both task updates set the row's time column to now(); the error one takes a message and then the
 * task id, while the success one writes 100 and nulls that column.
 */
protected static final String UPDATE_ERROR_TASKS = "update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=25, bdi_attrib_572=? where bdi_attrib_560=?;";
protected static final String UPDATE_SUCCESS_TASKS = "update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=100,bdi_attrib_572 = null where bdi_attrib_560=?;";
protected static final String GETEMAILADDRESS = "Select bdi_attrib_5800, bdi_attrib_5801, bdi_attrib_5802 from bdi_tbl_100 a INNER JOIN bdi_tbl_1085 b ON a.bdi_attrib_1600 = b.bdi_attrib_1600 where b.bdi_attrib_1600= ?";
protected static final String GETNOTIFYEMAILADDRESS = "Select bdi_attrib_5805, bdi_attrib_5806, bdi_attrib_5804 from bdi_tbl_100 a INNER JOIN bdi_tbl_1085 b ON a.bdi_attrib_1600 = b.bdi_attrib_1600 where b.bdi_attrib_1600= ?";
protected static final String FIND_EMAIL_HOST = "SELECT bdi_attrib_115, bdi_attrib_116, bdi_attrib_117 FROM bdi_tbl_16";

}
