/*
 * Builds SQLite DDL strings by plain concatenation, with table and index names wrapped in square
 * brackets. Table creation takes parallel name and type arrays, or a two-column matrix that is
 * flattened into them. Index creation and removal are handled the same way. Invalid input produces
 * an empty string rather than an exception, except for the matrix overload, which returns null
 * when the matrix is null or empty.
 */
package com.video.chat.core.database;

import android.database.SQLException;
import android.text.TextUtils;

import java.util.Locale;

public class SQLSentenceHelper {

    /**
     * 拼接组合Table用的Sql语句
     *
     * @param tableName    表名
     * @param fieldTypeArr 列名和列类 型二维数组
     * @return 创建的Table的SQL语句
     */
    public static String createTableSqlStr(final String tableName, final String fieldTypeArr[][]) {
        String sqlCreateTable = null;
        if (fieldTypeArr != null && fieldTypeArr.length > 0) {
            String fieldArr[] = new String[fieldTypeArr.length];
            String typeArr[] = new String[fieldTypeArr.length];
            // Each row must have at least two entries, name then type, or the indexing throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fieldTypeArr.length; i++) {
                fieldArr[i] = fieldTypeArr[i][0];
                typeArr[i] = fieldTypeArr[i][1];
            }
            sqlCreateTable = createTableSqlStr(tableName, fieldArr, typeArr);
        }
        // 创建表
        return sqlCreateTable;
    }

    /**
     * 拼接组合Table用的Sql语句
     *
     * @param tableName    表名
     * @param fieldArr     列名数组
     * @param fieldTypeArr 列类型数组
     * @return 创建的Table的SQL语句
     */
    public static String createTableSqlStr(final String tableName, final String fieldArr[], final String fieldTypeArr[]) {
        StringBuilder sb = new StringBuilder();
        // An empty table name or arrays of unequal length leave the builder empty, so the caller
        // gets an empty string instead of partial SQL.
        if (!TextUtils.isEmpty(tableName) && (fieldArr != null) && (fieldTypeArr != null) && fieldArr.length > 0
                && fieldArr.length == fieldTypeArr.length) {
            // For table "t", fields {"uid","age"} and types {"INTEGER","INTEGER"}, the result is
            // "CREATE TABLE IF NOT EXISTS[t](uid INTEGER,age INTEGER);"; column names are not
            // bracketed here.
            sb.append("CREATE TABLE IF NOT EXISTS");
            sb.append("[");
            sb.append(tableName);
            sb.append("](");
            for (int i = 0; i < fieldArr.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(fieldArr[i]);
                sb.append(" ");
                sb.append(fieldTypeArr[i]);
            }
            sb.append(");");
        }
        return sb.toString();
    }

    public static String createDropIndexSqlStr(final String indexName) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(indexName)) {
            sb.append("DROP INDEX IF EXISTS [");
            sb.append(indexName);
            sb.append("] ;");
        }
        return sb.toString();
    }

    /**
     * 获取当前表的索引创建语句
     *
     * @param indexName 索引的名字
     * @param tableName 创建索引的对应表格
     * @param columns   要创建索引的字段名字集合
     * @param order     与字段一一对应的是否升序集合
     * @return 索引创建语句，参数无效时为空字符串
     */
    public static String createIndexSqlStr(String indexName, String tableName, String[] columns, String[] order) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(indexName) && !TextUtils.isEmpty(tableName) && null != columns && columns.length > 0) {
            try {
                sb.append("CREATE");
                sb.append(" INDEX IF NOT EXISTS [");
                sb.append(indexName);
                sb.append("] ON [");
                sb.append(tableName);
                sb.append("](");
                for (int i = 0; i < columns.length; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("[");
                    if (!TextUtils.isEmpty(columns[i])) {
                        sb.append(columns[i]);
                        sb.append("]");
                        // /order为非必填字段
                        if (order != null && i < order.length && !TextUtils.isEmpty(order[i])) {
                            sb.append(" ").append(order[i].toUpperCase());
                        }
                    } else {
                        // An empty column name aborts the whole statement: the catch below clears
                        // everything built so far, and the method returns an empty string.
                        throw new SQLException(String.format(Locale.ENGLISH, "The Column Name Of Index %s is empty",
                                indexName));
                    }
                }
                sb.append(");");
            } catch (SQLException e) {
                sb.delete(0, sb.length());
            }
            return sb.toString();
        }
        return sb.toString();
    }
}
