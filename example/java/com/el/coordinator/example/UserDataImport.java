/*
 * Checks each imported user row and collects a failure message for a blank name or an age outside
 * 0 to 150, logging only the rows that pass. The result counts every row as total and the rest as
 * successes.
 */
package com.el.coordinator.example;

import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 用户导入：模板 user_import，姓名必填、年龄 0 到 150，不合格的行记为失败
 */
@Component
public class UserDataImport implements DataImport<UserImportRow> {

    private static final Logger log = LoggerFactory.getLogger(UserDataImport.class);

    @Override
    public String getTmplCode() {
        return "user_import";
    }

    @Override
    public Class<UserImportRow> getDataType() {
        return UserImportRow.class;
    }

    @Override
    public ImportResultRespVO.SyncResult execute(List<UserImportRow> dataList, int importId) {
        // importId 是这批数据第一行在 Excel 中的行号
        List<String> failRecords = new ArrayList<>();
        // The row number starts at importId and rises by one per element, so with importId 5 the
        // third element is reported as row 7.
        int row = importId;
        for (UserImportRow user : dataList) {
            if (StrUtil.isBlank(user.getName())) {
                failRecords.add("第" + row + "行：姓名不能为空");
            } else if (user.getAge() == null || user.getAge() < 0 || user.getAge() > 150) {
                failRecords.add("第" + row + "行：年龄应在0到150之间");
            } else {
                log.info("导入用户：{}", user);
            }
            row++;
        }
        // For example, 3 rows with one failure give total 3 and numSuccess 2.
        return ImportResultRespVO.SyncResult.builder()
                .total(dataList.size())
                .numSuccess(dataList.size() - failRecords.size())
                .failRecords(failRecords)
                .build();
    }
}
