-- Order -> delivery -> invoice, each with a main table and an entry table. Orders 1 and 2 push
-- deliveries 5 and 6, which merge into invoice 9; entry 53 of delivery 5 comes from the head of
-- order 1. Delivery 7 (from order 2) is linked but deleted from its business table. The loop
-- entities link A1 -> B2 -> A3 -> B2.
delete from botp_tabledefine;
delete from botp_billtracker;
delete from botp_entrytracker;
insert into botp_tabledefine values (100, 'bill_order', 'bill_order'), (101, 'bill_order', 'billentry'),
    (200, 'bill_delivery', 'bill_delivery'), (201, 'bill_delivery', 'billentry'),
    (300, 'bill_invoice', 'bill_invoice'), (301, 'bill_invoice', 'billentry'),
    (400, 'loop_a', 'loop_a'), (500, 'loop_b', 'loop_b');
insert into botp_billtracker values (100, 1, 200, 5), (100, 2, 200, 6), (100, 2, 200, 7),
    (200, 5, 300, 9), (200, 6, 300, 9), (400, 1, 500, 2), (500, 2, 400, 3), (400, 3, 500, 2);
insert into botp_entrytracker values (100, 1, 101, 11, 200, 5, 201, 51), (100, 1, 101, 12, 200, 5, 201, 52),
    (100, 1, 100, 1, 200, 5, 201, 53), (100, 2, 101, 21, 200, 6, 201, 61),
    (200, 5, 201, 51, 300, 9, 301, 91), (200, 6, 201, 61, 300, 9, 301, 92);
create table if not exists bill_order (id bigint);
create table if not exists bill_delivery (id bigint);
create table if not exists bill_invoice (id bigint);
create table if not exists loop_a (id bigint);
create table if not exists loop_b (id bigint);
delete from bill_order;
delete from bill_delivery;
delete from bill_invoice;
delete from loop_a;
delete from loop_b;
insert into bill_order values (1), (2);
insert into bill_delivery values (5), (6);
insert into bill_invoice values (9);
insert into loop_a values (1), (3);
insert into loop_b values (2);
